/*
 * One method, called with the tapped view, so a single listener can serve several views.
 */
package gartavio.library.layout.hashtag.listener;

import gartavio.library.layout.hashtag.views.HashTagView;

/**
 * A tag in a HashTagView was tapped: hashTagCharacter is '#' or '@', hashTag the text after it.
 */
public interface OnHashTagClickListener {
    void onClick(HashTagView view, char hashTagCharacter, String hashTag);
}
