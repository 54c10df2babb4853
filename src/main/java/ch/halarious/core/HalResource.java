package ch.halarious.core;

/**
 * Base object for the HAL resources. The resource can be used to implement the
 * individual resources. It is not relevant what the concrete type is, however
 * the Link and embedded annotations have to present.
 */
public interface HalResource<T> {
}
