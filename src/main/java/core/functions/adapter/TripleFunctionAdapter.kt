/*
 * Lets a TripleFunction serve as a Function3 by passing each call straight through to it.
 */
package core.functions.adapter

import core.functions.contract.Function3
import runtime.callable.functions.TripleFunction

/**
 * 3 类型函数适配器
 */
class TripleFunctionAdapter(private val function: TripleFunction) : Function3 {
    /**
     * Arguments keep their order, and the result comes back unchanged.
     */
    override fun invoke(p1: Any, p2: Any, p3: Any): Any {
        return function.invoke(p1, p2, p3)
    }
}
