/*
 * A play as a path of board points: steps holds the start then each landing point, and hits holds
 * one flag per step, starting with 0 for the start.
 */
package com.meldadex.narde;

import java.util.ArrayList;

//Playing detain information
class Play{
	byte[] steps;
	ArrayList<Integer> hits = new ArrayList<Integer>();

	public Play (int from, int to, int ishit)
	{
		steps = new byte[2];
		steps[0] = (byte)from;
		steps[1] = (byte)to;

		hits.add(0);
		hits.add(ishit);
	}

	public Play (Play beingCopied, int newStep, int ishit)
	{
		// Copying grows both lists by one and leaves the source Play unchanged.
		steps = new byte[beingCopied.steps.length + 1];
		for (int i=0;i<beingCopied.steps.length;i++)
		{
			steps[i] = beingCopied.steps[i];
		}

		steps[steps.length-1] = (byte)newStep;

		hits = new ArrayList<Integer>(beingCopied.hits);
		hits.add(ishit);
	}

	protected byte[] getHitByte() {

		byte[] h = new byte[hits.size()];
		for (int i=0;i<hits.size();i++)
			h[i] = (byte)(int)hits.get(i);

		return h;
	}

	public int getDestination() {
		return steps[steps.length-1];
	}

	/**
	 * Clamps into 0..25, so -1 gives 0 and 27 gives 25.
	 */
	public int getCleanDestination() {
		int des = steps[steps.length-1];
		if (des < 0)
			des = 0;
		if (des > 25)
			des = 25;
		return des;
	}
}
