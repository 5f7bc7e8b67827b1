package com.brirolio.gamelib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of (sequence, step) positions for one running procedure; previous links to the task to
 * resume when it ends.
 */
public class Task {
	private Task previous;							// tâche précédente sur laquelle revenir une fois le endprocedure rencontré
	private boolean alone;							// procédure "seule" (pas appelée séquentiellement)
	private List<Integer> numseq;					// adresse des séquences en court de traitement (traversal)
	private List<Integer> numstep;					// position de traitement dans la dernière séquence
	private int current;

	public Task(Task previous, boolean alone) {
		this.previous = previous;
		this.alone = alone;
		this.numseq = new ArrayList<Integer>();
		this.numstep = new ArrayList<Integer>();
		// -1 marks an empty stack; the lists are never shrunk, so slots above current are reused
		// by the next incstack.
		current = -1;
	}

	public boolean isempty() {
		return current < 0;
	}

	public void incstack(Integer seq, Integer step) {
		current++;
		// The list grows only when current reaches its size; otherwise the stale slot left by an
		// earlier decstack is overwritten.
		if (current >= numseq.size()) numseq.add(current, seq);
		else numseq.set(current, seq);
		if (current >= numstep.size()) numstep.add(current, step);
		else numstep.set(current, step);
	}

	public void decstack() {
		// Popping an empty stack is a no-op, so current never drops below -1.
		if (current < 0) return;
		current--;
	}

	public void clearstack() {
		while (current >= 0) decstack();
	}

	/**
	 * Advances the step of the top entry and returns the new value; fails if the stack is empty.
	 */
	public Integer incstep() {
		Integer n = numstep.get(current) +1;
		numstep.set(current, n);
		return numstep.get(current);
	}

	public Integer getseq() {return numseq.get(current);}
	public Integer getstep() {return numstep.get(current);}
	public Task getprevious() {return previous;}
	public boolean isalone() {return alone;}
}
