/*
 * Callback that receives a worker's status code each time it changes.
 */
package eu.ralsaren.pantheonra.view.config;

interface IStatusChangedListener {
    void statusChanged(int status);
}
