// Stand-in for the visitor of an annotation's arguments as read from a compiled class.
package binaryclass;

import constants.ClassLiteral;
import names.ClassId;
import names.Name;

public interface AnnotationArgumentVisitor {
    void visit(Name name, Object value);

    void visitClassLiteral(Name name, ClassLiteral value);

    void visitEnum(Name name, ClassId enumClassId, Name enumEntryName);

    AnnotationArgumentVisitor visitAnnotation(Name name, ClassId classId);

    AnnotationArrayArgumentVisitor visitArray(Name name);

    void visitEnd();
}
