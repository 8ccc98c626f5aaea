/*
 * Contract for lending out a WorkerDto for a named machine and taking it back under a worker
 * session id.
 */
package com.zallero.crowdcontrol.webharvest;

public interface MachineWorkerPool {

	public WorkerDto getWorker(String machineName) throws Exception;

	public void returnWorker(String workerSessionId, WorkerDto worker);

}
