/*
 * Tests ClassKey and ReceiverContext with two small descriptors: Cls makes its KotlinType once
 * from a name, and Fun is a DescriptorImpl that is also callable. The checks cover equality by
 * descriptor identity, the kind a context takes from its owner, and the printed forms.
 */
package app.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import descriptorimpl.DescriptorImpl;
import descriptors.CallableDescriptor;
import descriptors.ClassDescriptor;
import names.Name;
import org.junit.Test;
import typesystem.KotlinType;

public class ReceiverTypesTest {
    /**
     * Holds one KotlinType for its whole life, so tests can use assertSame between the
     * descriptor's type and what a key or context returns.
     */
    static class Cls implements ClassDescriptor {
        final KotlinType type;

        Cls(String name) {
            type = new KotlinType(name);
        }

        @Override
        public KotlinType getDefaultType() {
            return type;
        }

        @Override
        public String toString() {
            return "class " + type;
        }
    }

    /**
     * A callable owner that is also a DescriptorImpl, the shape the callable ReceiverContext
     * constructor accepts.
     */
    static class Fun extends DescriptorImpl implements CallableDescriptor {
        Fun(String name) {
            super(Name.identifier(name));
        }
    }

    @Test
    public void classKeyIsEqualByDescriptorAndPrintsItsType() {
        Cls foo = new Cls("Foo");
        ClassKey key = new ClassKey(foo);
        assertEquals(key, new ClassKey(foo));
        assertEquals(key.hashCode(), new ClassKey(foo).hashCode());
        // A second Cls named "Foo" is a separate descriptor with its own type, so keys compare by
        // descriptor and not by printed name.
        assertNotEquals(key, new ClassKey(new Cls("Foo")));
        assertNotEquals(key, foo);
        assertSame(foo.type, key.getType());
        assertEquals("Class{Foo}", key.toString());
    }

    @Test
    public void receiverContextKindFollowsTheOwnerItWasBuiltFor() {
        KotlinType ctx = new KotlinType("Ctx");
        Cls owner = new Cls("Foo");
        ReceiverContext ofClass = new ReceiverContext(owner, ctx, Name.identifier("a"));
        // A class owner gives kind 0, and toString then prints the type followed by the owner's
        // own text, "class Foo".
        assertEquals(0, ofClass.kind);
        assertSame(owner, ofClass.owner);
        assertSame(ctx, ofClass.getType());
        assertEquals("a", ofClass.getName().asString());
        assertEquals("Ctx: Ctx { class Foo }", ofClass.toString());

        Fun fun = new Fun("run");
        ReceiverContext ofCallable = new ReceiverContext(fun, ctx, Name.identifier("b"));
        // A callable owner gives kind 1, and the printed form has no type prefix, only the owner's
        // name.
        assertEquals(1, ofCallable.kind);
        assertSame(fun, ofCallable.owner);
        assertEquals("Cxt { Fun run }", ofCallable.toString());
    }

    /**
     * A CallableDescriptor that is not a DescriptorImpl makes the constructor throw
     * ClassCastException.
     */
    @Test(expected = ClassCastException.class)
    public void callableOwnerMustBeADescriptorImpl() {
        new ReceiverContext((CallableDescriptor) new CallableDescriptor() { }, new KotlinType("T"),
                Name.identifier("c"));
    }
}
