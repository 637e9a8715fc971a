/*
 * Builds a dialog that stacks an image, a name label and a Close button in one centred column. The
 * constructor lays it out once, and Close only hides the window, so the same dialog object can be
 * shown again.
 */
package braretix;

import javax.swing.GroupLayout;

/**
 * The About Parser dialog: the about icon, the program's name and a Close button that hides it.
 */
public class AboutBox extends javax.swing.JDialog {

    private javax.swing.JLabel lblImage;
    private javax.swing.JLabel lblName;
    private javax.swing.JButton cmdClose;

    public AboutBox() {
        initComponents();
    }

    private void initComponents() {
        lblImage = new javax.swing.JLabel();
        lblName = new javax.swing.JLabel();
        cmdClose = new javax.swing.JButton();

        setTitle("About Parser");
        // If the image resource is not on the classpath, getResource returns null and the
        // ImageIcon constructor fails, so the dialog cannot be built.
        lblImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/about.png"))); // NOI18N
        lblName.setText("brareTix");
        cmdClose.setText("Close");
        cmdClose.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The dialog is hidden, not disposed, so the caller can show this same instance
                // again.
                setVisible(false);
            }

        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // A centred parallel group horizontally and a sequential group vertically put the three
        // components in one column.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(lblImage)
                .addComponent(lblName)
                .addComponent(cmdClose));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(lblImage)
                .addComponent(lblName)
                .addComponent(cmdClose));
        // Sizes the dialog to the preferred sizes of its components and the automatic gaps.
        pack();
    }
}
