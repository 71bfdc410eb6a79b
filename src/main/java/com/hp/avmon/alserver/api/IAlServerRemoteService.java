/*
 * Declares the remote operations, over Java RMI, for heartbeats, task result reporting, task
 * fetching and running a command for an agent; each method throws RemoteException, as RMI
 * requires.
 */
package com.hp.avmon.alserver.api;

import com.hp.avmon.alserver.entity.AlTask;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IAlServerRemoteService extends Remote {
	
	public void heartbeat(String serverName) throws RemoteException;
	
	public void reportTaskResult(AlTask task) throws RemoteException;
	
	public String executeCommand(String agentId,String job,String ampId,String[] params) throws RemoteException;
	
	public List<AlTask> getAllTasks() throws RemoteException;
	
	public void testHeartBeat() throws RemoteException;

    public AlTask getNewTask(String alServerName, String ampId) throws RemoteException;
}
