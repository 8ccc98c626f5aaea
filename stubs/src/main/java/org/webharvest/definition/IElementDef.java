// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

/**
 * One element of a bot config; its operations are the elements of its body, in document order.
 */
public interface IElementDef {

    IElementDef[] getOperationDefs();
}
