package collections;

import java.util.Collections;
import java.util.Map;

import data.HttpHeader;

public final class MapFactory {

    private MapFactory() {
    }

    /** The header as a one-entry map of request properties. */
    public static Map<String, String> singleEntryMap(HttpHeader header) {
        return Collections.singletonMap(header.name, header.value);
    }
}
