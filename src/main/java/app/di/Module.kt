package app.di

/** Marks the hand-written classes whose static provide methods the app component calls. */
interface Module
