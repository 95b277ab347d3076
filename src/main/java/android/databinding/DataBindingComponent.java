package android.databinding;

/**
 * Normally generated. Empty: the app's bindings use only static binding adapters.
 */
public interface DataBindingComponent {
}
