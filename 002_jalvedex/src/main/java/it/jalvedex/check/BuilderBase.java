// adventure-nbt's ListTagSetter (not served): the base TypedBuilder extends.
package it.jalvedex.check;

interface BuilderBase<R, T extends Tag2> {
}
