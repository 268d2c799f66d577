/*
 * A named group of user words for the iFlytek recognizer, one name with an ordered list of word
 * strings.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A user word group for the iFlytek recognizer: group name and its words.
 */
public class XFUserWordInfo {
    private String name;
    /**
     * The list starts empty, so words can be added directly without calling setWords.
     */
    private List<String> words = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getWords() {
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }
}
