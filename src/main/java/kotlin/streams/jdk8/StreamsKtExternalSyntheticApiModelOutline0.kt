/*
 * Wraps JDK constructors in top-level functions, so callers get a file-system exception or an
 * empty future from one call; the annotation sets the JVM class that holds these functions.
 */
@file:JvmName("StreamsKtExternalSyntheticApiModelOutline0")

package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture

/**
 * Each argument goes straight to the constructor.
 */
fun createFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
                    return FileSystemException(file, other, reason)
                }
fun createNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
                    return NoSuchFileException(file, other, reason)
                }
/**
 * The future starts incomplete and stays so until some caller completes it.
 */
fun createCompletableFuture(): CompletableFuture<Any?> {
                    return CompletableFuture<Any?>()
                }
fun noOp() {}
