/**
 * Owns the current screen and swaps it by numeric id. setScreen calls the old screen's onExit with
 * the new id, stores the old componentId as AGR.previousScreenId, runs System.gc, builds the
 * matching screen and calls its onEnter with arg. dispatchEvent and cancelTimeout forward to the
 * current screen when one exists.
 */
class ScreenManager {
   BaseComponent screen;

   public ScreenManager() {
   }

   public final int getScreenId() {
      // Returns 9 when no screen is set; no case in setScreen uses 9.
      return this.screen != null ? this.screen.componentId : 9;
   }

   public final void setScreen(int screenId, int arg) {
      if (this.screen != null) {
         this.screen.onExit(screenId);
         AGR.getInstance().previousScreenId = this.screen.componentId;
         System.gc();
      }

      switch (screenId) {
         case 0:
            this.screen = new GameScreen();
            break;
         case 1:
            this.screen = new MainMenuScreen();
            break;
         case 2:
            this.screen = new GameMenuScreen();
            break;
         case 3:
            this.screen = new LevelScreen();
            break;
         case 4:
            this.screen = new TextInputScreen();
            break;
         case 5:
            this.screen = new GameplayScreen();
            break;
         case 6:
            this.screen = new GameScreen2();
            break;
         case 7:
            this.screen = new PlayScreen();
            break;
         case 8:
            this.screen = new MenuScreen();
            break;
         default:
            this.screen = null;
      }

      this.screen.onEnter(arg);
   }

   final void dispatchEvent(int type, int code, int extra) {
      if (this.screen != null) {
         this.screen.handleEvent(type, code, extra);
      }
   }

   final void cancelTimeout() {
      if (this.screen != null) {
         this.screen.timeoutClock.reset();
      }
   }
}
