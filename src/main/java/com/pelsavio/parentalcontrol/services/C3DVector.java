package com.pelsavio.parentalcontrol.services;

class C3DVector {
    public double m_x;
    public double m_y;
    public double m_z;

    public C3DVector(double x, double y, double z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    // the point a + (b - a) * factor
    public C3DVector(C3DVector a, C3DVector b, double factor) {
        m_x = a.m_x + (b.m_x - a.m_x) * factor;
        m_y = a.m_y + (b.m_y - a.m_y) * factor;
        m_z = a.m_z + (b.m_z - a.m_z) * factor;
    }

    /**
     * For the zero vector this is 0, and every cosine becomes 0/0, which is NaN.
     */
    private double Length() {
        return Math.sqrt(m_x * m_x + m_y * m_y + m_z * m_z);
    }

    /**
     * Gives a direction cosine. For (3, 4, 0) the length is 5, so the x, y and z cosines are 0.6,
     * 0.8 and 0.
     */
    public double GetXAxisCos() {
        return m_x / Length();
    }

    public double GetYAxisCos() {
        return m_y / Length();
    }

    public double GetZAxisCos() {
        return m_z / Length();
    }
}
