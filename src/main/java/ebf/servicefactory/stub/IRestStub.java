/*
 * Marker interface for REST-style stubs; it declares no methods.
 */
package ebf.servicefactory.stub;

public interface IRestStub {
}
