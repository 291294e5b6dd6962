package common;

import java.util.ArrayList;
import java.util.List;

/**
 * The query parameters of a request, in order; a name may repeat.
 */
public class RequestParams {
    public final List<Param> params = new ArrayList<>();

    public class Param {
        public final String name;
        public final String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
