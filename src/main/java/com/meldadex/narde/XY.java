package com.meldadex.narde;

//Screen position of a stone, and the way its stack grows
class XY {
	int x;
	int y;
	int stackdirection;

	public XY(int x, int y, int stackdirection) {
		this.x = x;
		this.y = y;
		this.stackdirection = stackdirection;
	}
}
