/* Stand-in for the narde servers' account store: the users, friendships, friend requests and
 * finished matches that the web-service stand-in and the game-server stand-in share. */
package standin;

public class AccountStore {
}
