/*
 * Empty marker interface. It declares no methods, so implementing it adds only the type.
 */
package opux.data;

public interface AutomationTask {
}
