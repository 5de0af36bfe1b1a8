package com.torromex.m0

/** M0Det 内存预算超限异常。 */
class M0DetMemoryException(message: String) : RuntimeException(message)
