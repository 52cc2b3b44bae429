/*
 * Registers the app's own mapper in the package-private constructor, so every layout lookup
 * through the merged mapper reaches the app's bindings.
 */
package androidx.databinding;

/**
 * DataBindingUtil instantiates this class by name; the data binding compiler would generate it. It merges
 * the app's mapper (and, through its collectDependencies, the libraries' mappers).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.pelnenix.bearing.DataBinderMapperImpl());
  }
}
