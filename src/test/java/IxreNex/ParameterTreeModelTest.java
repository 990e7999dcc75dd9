/*
 * Checks ParameterTreeModel as a flat list of rows over a tree of groups and parameters: each
 * group shows as a row with a null value, followed by its parameters, and collapsing a group
 * removes those rows from the numbering. The shared model holds two groups and three parameters;
 * the tests read and set values by row, find rows by parameter name ignoring case, and check a
 * masked and an encoded value.
 */
package IxreNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParameterTreeModelTest {

    private static ParameterTreeModel model() {
        ParameterTreeModel m = new ParameterTreeModel();
        // This value reads back as six asterisks, while the Region value below reads back as
        // given.
        m.addParameter("Authentication", "OAuth Access Token", "OAuthAccessToken", "string",
                "secret", null, true, true, false);
        m.addParameter("Connection", "Region", "Region", "string", "GLOBAL", "GLOBAL", false, false, false);
        // Group names match ignoring case, so this lands in "Authentication".
        m.addParameter("authentication", "Client Secret", "ClientSecret", "string",
                SecretCodec.encode("pw"), null, false, false, false);
        return m;
    }

    @Test
    void callerAddsReadsAndMasksParameters() {
        ParameterTreeModel m = model();
        // Rows: 0 Authentication, 1 OAuthAccessToken, 2 ClientSecret, 3 Connection, 4 Region.
        assertEquals(2, m.getChildCount(m.getRoot()));
        assertTrue(m.getNodeAt(0) instanceof ParameterTreeModel.Group);
        assertNull(m.getValueAt(0));
        assertEquals("******", m.getValueAt(1));
        assertEquals("pw", m.getValueAt(2));
        assertEquals("GLOBAL", m.getValueAt(4));
        // Name lookup ignores case and gives the row index, here 4.
        assertEquals(4, m.indexOfName("region"));

        m.setValueAt(4, "EU");
        assertEquals("EU", m.getValueAt(4));
        // Setting null clears the value, and a later non-null value is still taken.
        m.setValueAt(4, null);
        assertNull(m.getValueAt(4));
        m.setValueAt(4, "GOV");
        assertEquals("GOV", m.getValueAt(4));
    }

    @Test
    void collapsedGroupHidesItsParametersFromRows() {
        ParameterTreeModel m = model();
        // With group 0 collapsed its two parameters have no rows: row 1 becomes the Connection
        // group, the root's second child, Region moves from row 4 to row 2, and a hidden
        // parameter's name gives -1.
        m.setGroupCollapsed(0, true);
        assertSame(m.getChild(m.getRoot(), 1), m.getNodeAt(1));
        assertEquals(-1, m.indexOfName("OAuthAccessToken"));
        assertEquals(2, m.indexOfName("Region"));
    }

    @Test
    void valueEqualIgnoringCaseIsNotReplaced() {
        ParameterTreeModel m = model();
        // "global" equals the stored "GLOBAL" ignoring case, so the stored text keeps its case.
        m.setValueAt(4, "global");
        assertEquals("GLOBAL", m.getValueAt(4));
    }
}
