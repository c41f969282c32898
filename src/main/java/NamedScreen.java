/**
 * Pairs a name with a BaseComponent screen; the no-argument constructor leaves both null.
 */
class NamedScreen {

	NamedScreen() {
		name = null;
		screen = null;
	}

	NamedScreen(String s, BaseComponent component) {
		name = s;
		screen = component;
	}

	String name;
	BaseComponent screen;
}
