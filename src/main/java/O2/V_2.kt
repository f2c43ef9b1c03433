package O2

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object V_2 {
    fun b(): CoroutineDispatcher = Dispatchers.IO
}
