// Stand-in for the visitor of one array argument of an annotation: each element, then the end.
package binaryclass;

public interface AnnotationArrayArgumentVisitor {
    void visit(Object value);

    void visitEnd();
}
