package IxreNex;

import java.util.ArrayList;

/** The parameters a statement runs with. */
public class ParamList extends ArrayList<QueryParameter> {
}
