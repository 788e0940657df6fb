/*
 * Holds a player's profile values. Score, win/loss counts, total and level are strings, experience
 * values are ints, and nextChips is a long. The full constructor sets everything except nextChips.
 */
package com.meldadex.narde;

class UserData  {

  public String username=""; 
  public String score; 
  public String wins; 
  public String losses;
  public String total; 
  public int myxp; 
  public int xp; 
  public int nextxp; 
  public String level;
  public long nextChips;
 
  public UserData() {
	
  }  
  public UserData(String _username, String _score,String _wins, String _losses,String _total,int myxp,int xp,int nextxp,String level) {
	  this.username = _username;
	  this.score=_score; 
	  this.wins=_wins; 
	  this.losses=_losses; 
	  this.total=_total;
	  this.myxp=myxp;
	  this.xp=xp;
	  this.nextxp=nextxp;
	  this.level=level;
	
  }  
}
