package it.jalvedex.check;

public interface Factory2 {

    <T> Handle<T> create(Context context, Token<T> key);
}
