/*
 * Gives each running instance a distinct slot index by holding an exclusive lock on the first free
 * lock file in a temp directory.
 */
package kr.co.talralix.pdfront

import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Paths

object InstanceSlot {
    private val locks = mutableListOf<FileLock>()
    private val files = mutableListOf<RandomAccessFile>()

    fun acquireSlot(maxInstances: Int = 20): Int {
        val configDir = Paths.get(System.getProperty("java.io.tmpdir"), "LJJSTouchPaan")
        Files.createDirectories(configDir)

        for (i in 0 until maxInstances) {
            val lockFile = configDir.resolve("instance-$i.lock").toFile()
            val raf = RandomAccessFile(lockFile, "rw")
            val lock = raf.channel.tryLock() // 락 시도
            if (lock != null) {
                // 락 성공, 슬롯 획득
                locks.add(lock)
                files.add(raf)
                return i
            } else {
                // 락 실패, raf 닫고 다음 슬롯 시도
                raf.close()
            }
        }
        // -1 means every slot is held elsewhere.
        return -1
    }
}
