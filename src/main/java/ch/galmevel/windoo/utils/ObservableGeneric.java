package ch.galmevel.windoo.utils;

import java.util.Observable;

/**
 * Observers run synchronously on the thread that calls notifyObservers.
 */
public class ObservableGeneric extends Observable {

	public ObservableGeneric() {
		super();
	}

	// marks the observable as changed so that every notification reaches the observers
	public void notifyObservers(Object object) {
		setChanged();
		super.notifyObservers(object);
	}
}
