package androidx.databinding;

/**
 * The data binding compiler generates this interface in every app (with a getter per binding-adapter
 * class that has instance methods); the runtime AAR refers to it but does not ship it. The app's
 * binding adapters are all static, so it has no members.
 */
public interface DataBindingComponent {
}
