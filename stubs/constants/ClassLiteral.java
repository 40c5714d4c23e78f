// Stand-in for a class literal annotation argument: the class and its array depth.
package constants;

import names.ClassId;

public class ClassLiteral {
    public final ClassId classId;
    public final int arrayDimensions;

    public ClassLiteral(ClassId classId, int arrayDimensions) {
        this.classId = classId;
        this.arrayDimensions = arrayDimensions;
    }
}
