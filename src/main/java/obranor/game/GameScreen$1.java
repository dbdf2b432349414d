/*
 * Declares an empty package-private class with no fields or methods.
 */
package obranor.game;

class GameScreen$1 {}
