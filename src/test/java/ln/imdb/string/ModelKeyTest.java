/*
 * Checks that ModelKey lowercases a valid name, rejects names that contain '#' or start with '.',
 * and that an array of keys survives a trip to one persistent string and back unchanged.
 */
package ln.imdb.string;

import ln.base_data.text.Name;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModelKeyTest {

    @Test
    void validatesNamesAndRoundTripsKeys() throws WrongCharacterException {
        ModelKey key = new ModelKey(Name.valueOf("Sales_2024.Q1"));
        assertEquals("sales_2024.q1", key.toString());

        assertThrows(WrongCharacterException.class, () -> new ModelKey(Name.valueOf("sales#2024")));
        assertThrows(WrongCharacterException.class, () -> new ModelKey(Name.valueOf(".sales")));

        ModelKey[] keys = {key, new ModelKey(Name.valueOf("stock(eu)")), new ModelKey(Name.valueOf("$tmp!"))};
        String persistent = ModelKey.toPersistent(keys);
        // The expected form is a v1_ prefix, then each key's lowercase text joined by &, with
        // characters such as (, ), $ and ! kept as they are.
        assertEquals("v1_sales_2024.q1&stock(eu)&$tmp!", persistent);
        assertArrayEquals(keys, ModelKey.fromPersistent(persistent));
    }
}
