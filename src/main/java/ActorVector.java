/*
 * A Vector holding Actor objects, with accessors that cast on read.
 */
import java.util.Vector;

class ActorVector extends Vector {

   public final Actor at(int index) { return (Actor)super.elementAt(index); }
   public final Actor last() { return (Actor)super.lastElement(); }

}
