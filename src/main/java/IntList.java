// Lista di interi che cresce da sola
class IntList {
	int size;
	int[] values = new int[8];

	void add(int value) {
		if (size == values.length) {
			// Capacity doubles when full: 8, 16, 32.
			int[] larger = new int[size * 2];
			System.arraycopy(values, 0, larger, 0, size);
			values = larger;
		}
		values[size++] = value;
	}

	void removeAt(int index) {
		// Shifts the later elements left by one; index must be below size.
		--size;
		System.arraycopy(values, index + 1, values, index, size - index);
	}
}
