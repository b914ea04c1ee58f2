/*
 * Forwards each Observable update to every non-null registered observer, sharing one instance
 * through getInstance. Adding, clearing and broadcasting all lock the hub, so the list cannot
 * change mid-broadcast, and an observer equal to one already present is not added again.
 */
package com.ixnoria.context.core;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ObserverHub implements Observer {
	
	private static ObserverHub instance = new ObserverHub();
	
	public static ObserverHub getInstance() {
		return instance;
	}
	
	ArrayList<Observer> observers;
	
	
	public ObserverHub() {
		observers = new ArrayList<Observer>();
	}
	
	public synchronized void addObserver(Observer newObserver) {
		if (!observers.contains(newObserver)) {
			observers.add(newObserver);
		}
	}
	
	public synchronized void clearObservers() {
		observers.clear();
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		for (Observer observer : observers) {
			if (observer != null)
				observer.update(observable, data);
		}
	}
}
