// Stand-in for Android's Context, which go.Seq imports; nothing here uses it.
package android.content;

public class Context {}
