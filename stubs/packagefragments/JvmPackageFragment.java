// Stand-in for a Kotlin compiler package fragment of compiled JVM classes: its name and binary classes by name.
package packagefragments;

import java.util.LinkedHashMap;
import java.util.Map;

public class JvmPackageFragment {
    public final String fqName;
    private final Map<String, Object> binaryClasses = new LinkedHashMap<>();

    public JvmPackageFragment(String fqName) {
        this.fqName = fqName;
    }

    public Map<String, Object> getBinaryClasses() {
        return binaryClasses;
    }

    @Override
    public String toString() {
        return "Lazy Java package fragment: " + fqName;
    }
}
