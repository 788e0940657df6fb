package com.meldadex.narde;

//Playing detain information of the playing sprite on its way
class Move{
	/**
	 * from and to are board points; percent tracks how far the sprite has travelled between them.
	 */
	int from = 0;
	int to = 0;
	int player = 0;
	int fromx = 0;
	int fromy = 0;
	int tox = 0;
	int toy = 0;
	
	public float percent = 0.0f;
	public Move(int f, int t, int p)
	{
		from = f;
		to = t;
		player = p;
	}
}
