// Stand-in for the shrunk form of AsyncFunction: turns a value into a future of the next value.
package com.google.common.util.concurrent;

public interface q_2 {
    x_2 apply(Object input) throws Exception;
}
