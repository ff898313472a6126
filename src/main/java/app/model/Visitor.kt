package app.model

/** What a bounded step (app.core.Step) acts on. */
interface Visitor
