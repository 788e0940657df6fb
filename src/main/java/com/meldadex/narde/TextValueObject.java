/*
 * Pairs an int id with text, and toString returns that text.
 */
package com.meldadex.narde;

class TextValueObject  {

  public int id; 
  public String text; 

  public TextValueObject(String _text, int _id) {
    id = _id;
    text = _text; 
  }
  public String toString() {
    return text;
  }

}
