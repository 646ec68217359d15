/*
 * Models a two-case result: constraints are either met, represented by one shared ConstraintsMet
 * instance, or not met, represented by ConstraintsNotMet values that carry an int reason code and
 * compare equal by that code.
 */
package constraints;

public abstract class Constraints { 

    /**
     * The private constructor lets only classes nested in Constraints extend it, so ConstraintsMet
     * and ConstraintsNotMet are its only subtypes here.
     */
    private Constraints() { }

    public static final class ConstraintsMet extends Constraints { 
        public static final ConstraintsMet INSTANCE;
        
        static {
            ConstraintsMet instance = new ConstraintsMet();
            INSTANCE = instance;
        }

        private ConstraintsMet() { }
    }

    public static final class ConstraintsNotMet extends Constraints {

        private final int reason;
        public ConstraintsNotMet(int reason) {
            super();
            this.reason = reason;
        }
        public final int getReason() {
            return this.reason;
        }

        @Override
        public String toString() {
            return "ConstraintsNotMet(reason=" + this.reason + ')';
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(this.reason);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof ConstraintsNotMet)) {
                return false;
            } else {
                Constraints.ConstraintsNotMet notMet = (Constraints.ConstraintsNotMet)other;
                // Equality and hashCode both depend only on reason, so two failures with the same
                // code are interchangeable, for example as map keys.
                return this.reason == notMet.reason;
            }
        }
    }
    
}
