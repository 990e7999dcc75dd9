package IxreNex;

/** A named parameter whose type follows its value. */
class ParamValue extends QueryParameter {
    ParamValue(String name, Object value) {
        // The type is taken once, from the value given here.
        super(name, value, typeOf(value));
    }
}
