// Stand-in for the host platform: a search box control with its enter listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        listen(listener);
    }

    public void setSearchKey(String searchKey) {
        record("searchKey", searchKey);
    }

    /** Internal (host): the user enters a text in the box; each enter listener gets it. */
    public SearchEnterEvent fireSearch(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : listeners(SearchEnterListener.class)) {
            listener.search(event);
        }
        return event;
    }
}
