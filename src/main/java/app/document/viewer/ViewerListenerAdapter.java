/*
 * Links a ViewerJsBridge to its DocumentViewer; bridge calls cast their listener to this class.
 */
package app.document.viewer;

class ViewerListenerAdapter implements DocumentViewer.ViewerJsBridge.ViewerCallbacks {
    final DocumentViewer viewer;

    ViewerListenerAdapter(DocumentViewer viewer) {
        this.viewer = viewer;
    }

}
