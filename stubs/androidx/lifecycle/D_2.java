// Stand-in for the shrunk form of MutableLiveData: a B_2 whose value anyone may set.
package androidx.lifecycle;

public class D_2 extends B_2 {
    @Override
    public void setValue(Object value) {
        super.setValue(value);
    }
}
