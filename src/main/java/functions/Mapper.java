package functions;

import io.reactivex.rxjava3.functions.Function;

/** A value mapper for Rx streams (map, flatMap, onErrorReturn). */
public interface Mapper<T, R> extends Function<T, R> {
}
