// Stand-in for the form platform: the cache of one page, text by key.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
