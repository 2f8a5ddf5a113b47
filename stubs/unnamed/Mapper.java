// Stand-in for a library's function interface.
package unnamed;

public interface Mapper {
    Object apply(Object input);
}
