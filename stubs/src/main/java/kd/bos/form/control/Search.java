// Stand-in for the host platform: a search box control with its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void setSearchKey(String searchKey) {
        throw new UnsupportedOperationException("Search.setSearchKey");
    }
}
