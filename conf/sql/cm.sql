-- The source's table of scheduled mails that utils.CmScheduledMailUtil reads: the mail id, its
-- sender's address and the time it is to be sent.
CREATE TABLE cm_timedsend (mid varchar(255) NOT NULL, sender varchar(255) NOT NULL, senddate datetime NOT NULL);
