/*
 * Runs queued CPU-heavy jobs (page renders, spread renders, unzips) one at a time, each on a newly
 * started thread. Each enqueue method wraps its inputs in a task, stamps it with the next id, adds
 * it to the high or normal queue and calls pollTheTaskQueue. Since only finishCurrentTask clears
 * currentTask, the next job starts only after that call.
 */
package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

import android.content.Context
import android.support.v4.content.LocalBroadcastManager

import com.example.breton.publicationxmlparser.download.DownloadGroup
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.viewer.models.publication.OVPage

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

class CPUIntensiveTaskManager private constructor(val context: Context){

    //singleton stuff
    companion object : SingletonHolder<CPUIntensiveTaskManager, Context>(::CPUIntensiveTaskManager) {
        const val TAG = "[CPUIntensiveTaskManager]"
        /**
         * Counter shared by all enqueue methods; the first task gets id 0, the next 1, and so on.
         */
        private var taskID = 0
        private val highPriorityTaskQueue = ConcurrentLinkedQueue<Runnable>()
        private val normalPriorityTaskQueue = ConcurrentLinkedQueue<Runnable>()
        /**
         * Non-null while a task is running; pollTheTaskQueue starts nothing until it is null
         * again.
         */
        private var currentTask: Runnable? = null
    }

    @Synchronized private fun pollTheTaskQueue(){
        // While a task runs, if normal task A and then high task B are queued, the next poll
        // starts B before A.
        if(currentTask == null){
            currentTask = highPriorityTaskQueue.poll()
            if (currentTask != null){
                Thread(currentTask!!).start()
            } else{
                currentTask = normalPriorityTaskQueue.poll()
                if(currentTask != null){
                    Thread(currentTask).start()
                }
            }
        }
    }

    /**
     * The taskID argument is only logged; whatever task is current is cleared.
     */
    @Synchronized fun finishCurrentTask(taskID: Int){
        Dlog.d(TAG, "[taskID: $taskID] finished")
        currentTask = null
        //start the next task if exists
        pollTheTaskQueue()
    }

    @Throws(IOException::class)
    @Synchronized fun renderPage(pdfFile: File, entity: MiradoEntity, priority: TaskPriority){
        Dlog.d(TAG, "[taskID: $taskID] adding SinglePageRenderTask ${pdfFile.name}")
        val task = SinglePageRenderTask(context, pdfFile, entity, taskID)
        taskID++
        when (priority){
            // Any priority other than High goes to the normal queue.
            TaskPriority.High -> highPriorityTaskQueue.add(task)
            else -> normalPriorityTaskQueue.add(task)
        }
        // Starts the new task at once only if nothing is running; otherwise it waits in its queue.
        pollTheTaskQueue()
    }

    @Throws(IOException::class)
    @Synchronized fun renderPageSpread(leftPage: OVPage?, rightPage: OVPage?, priority: TaskPriority){
        Dlog.d(TAG, "[taskID: $taskID] adding SpreadRenderTask ${leftPage?.hiresJpegFile?.name} ${rightPage?.hiresJpegFile?.name}")
        val task = SpreadRenderTask(LocalBroadcastManager.getInstance(context), leftPage, rightPage, taskID)
        taskID++
        when (priority){
            TaskPriority.High -> highPriorityTaskQueue.add(task)
            else -> normalPriorityTaskQueue.add(task)
        }
        pollTheTaskQueue()
    }

    @Synchronized fun unzip(downloadGroup: DownloadGroup, downloadFolder: File?, publicationsDir: File?, entityID: Int, priority: TaskPriority){
        Dlog.d(TAG, "[taskID: $taskID] adding UnzipTask")
        val task = UnzipTask(context, downloadGroup, downloadFolder, publicationsDir, entityID, taskID)
        taskID++ //increment the taskID
        when (priority){
            TaskPriority.High -> highPriorityTaskQueue.add(task)
            else -> normalPriorityTaskQueue.add(task)
        }
        pollTheTaskQueue()
    }

}
