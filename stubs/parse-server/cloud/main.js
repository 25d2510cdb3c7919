// Stand-in for the maker's cloud code: the cloud functions the app calls, written from their callers.
const zxcvbn = require('zxcvbn');

const MASTER = { useMasterKey: true };

// First label of a URL's host without scheme or "www.", lower case: the FavIcon domainName the
// app writes (setUrlIcon) and searches for.
function domainName(url) {
  let host = String(url).trim().toLowerCase().replace(/^[a-z][a-z0-9+.-]*:\/\//, '');
  host = host.split(/[/?#]/)[0].split('@').pop().split(':')[0];
  if (host.startsWith('www.')) {
    host = host.substring(4);
  }
  return host.split('.')[0];
}

function required(params, ...names) {
  for (const name of names) {
    if (params[name] === undefined || params[name] === null || params[name] === '') {
      throw new Parse.Error(Parse.Error.VALIDATION_ERROR, `${name} is required`);
    }
  }
}

// {"icon": URL of the stored icon for the URL's domain, or "" when there is none}
Parse.Cloud.define('getUrlIcon', async (req) => {
  required(req.params, 'url');
  const query = new Parse.Query('FavIcon');
  query.equalTo('domainName', domainName(req.params.url));
  query.equalTo('hasIcon', true);
  const favIcon = await query.first(MASTER);
  const file = favIcon && favIcon.get('iconFile');
  return JSON.stringify({ icon: file ? file.url() : '' });
});

// Downloads the touch icon at url and keeps it as the FavIcon of domainName.
Parse.Cloud.define('setUrlIcon', async (req) => {
  required(req.params, 'domainName', 'url');
  const domain = String(req.params.domainName).toLowerCase();
  const response = await fetch(req.params.url);
  if (!response.ok) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, `Icon download failed: HTTP ${response.status}`);
  }
  const data = Buffer.from(await response.arrayBuffer());
  const iconFile = await new Parse.File(`${domain}.png`, { base64: data.toString('base64') }, 'image/png')
    .save(MASTER);

  const query = new Parse.Query('FavIcon');
  query.equalTo('domainName', domain);
  let favIcon = await query.first(MASTER);
  if (!favIcon) {
    favIcon = new Parse.Object('FavIcon');
    const acl = new Parse.ACL();
    acl.setPublicReadAccess(true);
    favIcon.setACL(acl);
    favIcon.set('domainName', domain);
  }
  favIcon.set('iconFile', iconFile);
  favIcon.set('hasIcon', true);
  await favIcon.save(null, MASTER);
  return JSON.stringify({ icon: iconFile.url() });
});

// {"score": 0..4, "uppercase", "number", "special", "length": the requirements the sign-up and
// change-password screens tick}
Parse.Cloud.define('checkPasswordStrength', async (req) => {
  const password = String(req.params.password || '');
  return JSON.stringify({
    score: zxcvbn(password).score,
    uppercase: /[A-Z]/.test(password),
    number: /[0-9]/.test(password),
    special: /[^A-Za-z0-9]/.test(password),
    length: password.length >= 8,
  });
});

// {"duplicate": true when a user already has this address as username or email}
Parse.Cloud.define('checkDuplicateUsername', async (req) => {
  required(req.params, 'username');
  const username = String(req.params.username).toLowerCase();
  const byUsername = new Parse.Query(Parse.User).equalTo('username', username);
  const byEmail = new Parse.Query(Parse.User).equalTo('email', username);
  const count = await Parse.Query.or(byUsername, byEmail).count(MASTER);
  return JSON.stringify({ duplicate: count > 0 });
});

// Parse's own password reset: a mail with a reset link to the account with this email.
Parse.Cloud.define('requestResetPasswordEmail', async (req) => {
  required(req.params, 'email');
  const email = String(req.params.email).trim().toLowerCase();
  await Parse.User.requestPasswordReset(email);
  return JSON.stringify({ email });
});

// A new cloudDeleteDate (the app clears its cloud copy, or restores a backup) deletes the user's
// synced objects before the save returns.
Parse.Cloud.beforeSave(Parse.User, async (req) => {
  if (req.object.existed() && req.object.dirtyKeys().includes('cloudDeleteDate')) {
    for (const table of ['recordsTable', 'typesTable', 'groupsTable', 'customIconsTable', 'attachmentsTable']) {
      const query = new Parse.Query(table);
      query.equalTo('user', req.object);
      query.limit(10000);
      await Parse.Object.destroyAll(await query.find(MASTER), MASTER);
    }
  }
});

// E-mails the signed-in user's account key ("key": the key QR's text; "keyChanged": it replaces an
// older key) through the server's mail service.
Parse.Cloud.define('requestPdfKey', async (req) => {
  if (!req.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Sign in first');
  }
  required(req.params, 'key');
  const mail = require('../mail-adapter')();
  await mail.sendMail({
    to: req.user.get('email') || req.user.get('username'),
    subject: req.params.keyChanged ? 'Your new account key' : 'Your account key',
    text: `Keep this account key safe. You need it to sign in on a new device:\n\n${req.params.key}\n`,
  });
  return JSON.stringify({ sent: true });
});

// Tells the signed-in user by mail that their account was signed in on a device.
Parse.Cloud.define('notifyUserSignIn', async (req) => {
  if (!req.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Sign in first');
  }
  const mail = require('../mail-adapter')();
  await mail.sendMail({
    to: req.user.get('email') || req.user.get('username'),
    subject: 'New sign-in to your account',
    text: `Your account was signed in on a device at ${new Date().toISOString()}.\n`,
  });
  return JSON.stringify({ notified: true });
});
