// Stand-in for the Kotlin compiler's ClassId: a class's package and its name within it.
package names;

/**
 * No local-class flag is kept, so equality compares only package and name, unlike the compiler's
 * ClassId, which also compares whether the class is local.
 */
public final class ClassId {
    public final String packageName;
    public final String relativeName;

    public ClassId(String packageName, String relativeName) {
        this.packageName = packageName;
        this.relativeName = relativeName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassId && packageName.equals(((ClassId) other).packageName)
            && relativeName.equals(((ClassId) other).relativeName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode() * 31 + relativeName.hashCode();
    }

    @Override
    public String toString() {
        return packageName.replace('.', '/') + "/" + relativeName;
    }
}
