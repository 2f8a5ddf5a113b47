// Stand-in for Google data transport's Priority and its stored int value.
package unnamed;

public enum PriorityMapping {
    DEFAULT, VERY_LOW, HIGHEST;

    public static PriorityMapping valueOf(int value) {
        // An unknown value throws ArrayIndexOutOfBoundsException here; the real lookup throws
        // IllegalArgumentException.
        return values()[value];
    }
}
