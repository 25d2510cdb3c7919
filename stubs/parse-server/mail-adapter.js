// Stand-in for the mail service of the maker's Parse server: each mail is appended to a file.
const fs = require('fs');

const outbox = process.env.PARSE_MAIL_OUTBOX || '/tmp/barolo-parse-mail.log';

module.exports = function () {
  return {
    sendMail({ to, subject, text }) {
      const mail = `To: ${to}\nSubject: ${subject}\nDate: ${new Date().toISOString()}\n\n${text}\n.\n`;
      return fs.promises.appendFile(outbox, mail);
    },
  };
};
