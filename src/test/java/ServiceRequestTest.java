/*
 * Checks ServiceRequest's table encoding: input too short to hold a table reads as an empty one,
 * and a table with an integer, a Vector of row tables and a boxed Byte[] reads back equal.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class ServiceRequestTest {
    /**
     * The timeout makes a hang on truncated input fail the test instead of stalling the run.
     */
    @Test(timeout = 5000)
    public void replyShorterThanItsHeaderGivesAnEmptyTable() {
        assertEquals(0, ServiceRequest.deserialize(new byte[] {1, 0}).size());
        assertEquals(0, ServiceRequest.deserialize(new byte[0]).size());
    }

    @Test
    public void tableReadBackAsWritten() {
        final Hashtable row = new Hashtable();
        row.put("name", "anna");
        row.put("online", new Integer(1));
        final Vector rows = new Vector();
        rows.addElement(row);
        final Hashtable table = new Hashtable();
        table.put("status", new Integer(0));
        table.put("friends", rows);
        table.put("look", new Byte[] {new Byte((byte) 7)});
        final Hashtable read = ServiceRequest.deserialize(ServiceRequest.serialize(table));
        assertEquals(new Integer(0), read.get("status"));
        // Hashtable.equals compares entries, so the row read back must hold the same keys with
        // equal values.
        assertEquals(row, ((Vector) read.get("friends")).elementAt(0));
        assertEquals(new Byte((byte) 7), ((Byte[]) read.get("look"))[0]);
    }
}
